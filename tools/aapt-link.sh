#!/usr/bin/env bash
# Usage: aapt-link.sh AAR_DIR RES_DIR ASSETS_DIR MANIFEST FRAMEWORK_RES OUT_DIR
# Links OUT_DIR/resources.ap_ as an Android build does: the resources of every *.aar under AAR_DIR, with RES_DIR
# over them (the project's resources win), and writes to OUT_DIR/gen an R.java for the manifest's package and one
# for the package of every AAR, all with the apk's ids (the libraries' code reads its own R).
# Uses Debian's aapt2 and the JDK's `jar` tool.
set -euo pipefail
aar_dir=$1; res=$2; assets=$3; manifest=$4; framework=$5; out=$(mkdir -p "$6" && cd "$6" && pwd)
JAR=${JAVA_HOME:+$JAVA_HOME/bin/}jar
rm -rf "$out/aar" "$out/gen"; mkdir -p "$out/aar"
overlays=(); packages=()
while IFS= read -r aar; do
  aar=$(cd "$(dirname "$aar")" && pwd)/$(basename "$aar")
  work="$out/aar/$(basename "$aar" .aar)"; mkdir -p "$work"
  (cd "$work" && "$JAR" xf "$aar" AndroidManifest.xml res)
  packages+=("$(grep -o 'package="[^"]*"' "$work/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  if [ -n "$(find "$work/res" -type f 2>/dev/null)" ]; then
    aapt2 compile --dir "$work/res" -o "$work.zip"
    overlays+=(-R "$work.zip")
  fi
done < <(find "$aar_dir" -name '*.aar' | sort)
aapt2 compile --dir "$res" -o "$out/res.zip"
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
# --warn-manifest-validation: Debian's aapt2 predates <queries> (Android 11) and would refuse the element
aapt2 link --manifest "$manifest" -A "$assets" -I "$framework" -o "$out/resources.ap_" --java "$out/gen" \
  --extra-packages "$extra" --auto-add-overlay "${overlays[@]}" -R "$out/res.zip" --warn-manifest-validation
echo "aapt-link: linked the resources of ${#overlays[@]} of ${#packages[@]} AAR(s); R for each AAR package"
