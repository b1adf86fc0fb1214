package com.gardafen.members.sdk.data;

import java.io.File;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.BufferedSink;
import okio.Okio;
import okio.Source;

/**
 * The body of a photo upload part: streams the image file in segments and reports the number of
 * bytes written so far after each one.
 */
public final class ImageUploadRequestBody extends RequestBody {

  private static final int SEGMENT_SIZE = 2048;

  private static final MediaType IMAGE_MEDIA_TYPE = MediaType.parse("image/jpeg");

  /**
   * Called on the uploading thread with the running total of bytes sent, e.g. 2048, 4096, ...
   */
  public interface ProgressListener {
    void transferred(long num);
  }

  private final File file;
  private final ProgressListener listener;

  public ImageUploadRequestBody(String imagePath, ProgressListener listener) {
    this.file = new File(imagePath);
    this.listener = listener;
  }

  @Override
  public MediaType contentType() {
    return IMAGE_MEDIA_TYPE;
  }

  @Override
  public long contentLength() {
    return file.length();
  }

  @Override
  public void writeTo(BufferedSink sink) throws IOException {
    try (Source source = Okio.source(file)) {
      long total = 0;
      long read;
      while ((read = source.read(sink.buffer(), SEGMENT_SIZE)) != -1) {
        total += read;
        sink.flush();
        if (listener != null) {
          listener.transferred(total);
        }
      }
    }
  }
}
