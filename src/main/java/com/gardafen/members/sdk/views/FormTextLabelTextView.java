/*
 * Renders a Field's title as a styled, non-editable label in which link substrings can be bold or
 * clickable, and which speaks its own announcements under TalkBack. Every setText call goes
 * through the override, which stores the text (upper-cased when caps is on) as originalText. It
 * then hands that text to applyKerning, which rebuilds spans from field.links, sets the displayed
 * text and applies letter spacing, after which setAppearance reapplies color and font. getText
 * returns the stored originalText rather than the displayed spans. Touches fall through to default
 * TextView handling when links or known parents need it; otherwise they become highlight colors
 * and a click.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardafen.members.sdk.ActivityBase;
import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.Link;
import com.gardafen.members.sdk.data.TDFont;
import com.gardafen.members.sdk.utils.ColorUtils;
import com.gardafen.members.sdk.utils.CustomTypefaceSpan;
import com.gardafen.members.sdk.utils.FieldValueHandler;
import com.gardafen.members.sdk.utils.LinkTouchMovementMethod;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.utils.TDFonts;

public final class FormTextLabelTextView extends TextView implements FieldValueHandler
{
	private Field field;
	private boolean isBold;
	/**
	 * Set by TDFieldOptionCapitalizeCharacters; while true, setText upper-cases whatever it
	 * receives.
	 */
	private boolean allCaps;
	private BaseViewController vc;
	/**
	 * Text as last passed to setText, after any upper-casing; getText returns it and applyKerning
	 * rebuilds the display from it.
	 */
	private CharSequence originalText = "";

	/**
	 * Current text color, kept between calls: once set from field.textColor it stays, and the
	 * touch highlight is derived from it.
	 */
	private int labelColor = Color.BLACK;
	/**
	 * Cast to ActivityBase to reach the contextMenuOpen flag, so link taps and the context menu
	 * expect an ActivityBase here.
	 */
	private Context context;

	public FormTextLabelTextView(final Context context, final AttributeSet attrs)
	{
		super(context, attrs);
		this.context = context;
	}

	public FormTextLabelTextView(final Context context, final AttributeSet attrs, final int defStyle)
	{
		super(context, attrs, defStyle);
		this.context = context;
	}

	public FormTextLabelTextView(final Context context)
	{
		super(context);
		this.context = context;
		// Of the constructors without a Field, only this one applies the default appearance; the
		// attribute constructors keep the inflated font and color.
		this.setAppearance();
	}

	public FormTextLabelTextView(final Context context, final Field field)
	{
		super(context);

		this.context = context;
		this.field = field;
		this.field.view = this;

		if (this.field.params.contains("TDFieldOptionBold"))
			this.isBold = true;

		// isBold is already set, so the first appearance uses the bold font; setFieldParams runs
		// before any setText below, so allCaps applies to the stored title.
		this.setAppearance();
		this.setFieldParams();

		if (this.field.params.contains("TDFieldOptionTextAlignCenter"))
			this.setGravity(Gravity.CENTER_HORIZONTAL);

		final int leftMargin;
		final int rightMargin;

		// Footer fields run edge to edge, and other fields get the standard horizontal margin.
		if (!this.field.isFooter())
		{
			leftMargin = rightMargin = context.getResources().getDimensionPixelSize(R.dimen.gardafen_general_horizontal_margin);
		}
		else
		{
			leftMargin = rightMargin = 0;
		}

		final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(leftMargin, 0, rightMargin, 0);
		this.setLayoutParams(params);

		// May replace these linear params with RelativeLayout ones, which drops the margins just
		// set.
		this.handlePositionParams();

		this.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(final View view)
			{
				// A field click listener takes priority; otherwise, with TalkBack on, a tap opens
				// a link only when the field has exactly one link whose string matches the whole
				// label text, ignoring case.
				if (FormTextLabelTextView.this.field.clickActionListener != null)
					FormTextLabelTextView.this.field.clickActionListener.onFieldClicked(FormTextLabelTextView.this.field);
				else if (ApiInstance.isTalkbackEnabled())
				{
					if (FormTextLabelTextView.this.field.title != null && FormTextLabelTextView.this.field.links != null && FormTextLabelTextView.this.field.links.size() > 0)
					{
						if (FormTextLabelTextView.this.field.links.size() == 1 && FormTextLabelTextView.this.field.links.get(0).string.equalsIgnoreCase(FormTextLabelTextView.this.getText().toString()))
						{
							FormTextLabelTextView.this.vc.openUrl(FormTextLabelTextView.this.field.links.get(0).url);
						}
					}
				}
			}
		});

		this.setText(this.field.title);

		// The final text depends on the options: markdown rendering, then HTML, otherwise the
		// plain title.
		if (this.field.params.contains("TDFieldOptionMarkdown"))
		{
			Misc.setTextWithMarkdown(context, this, this.field.title);
		}
		else if (this.field.params.contains("TDFieldOptionHTML"))
		{
			this.setText(Html.fromHtml(this.field.title));
		}
		else
		{
			this.setText(this.field.title);
		}
	}

	private void setTextSize()
	{
		this.setAppearance();
	}

	private void handlePositionParams()
	{
		// Single-line or same-line fields get wrap-size RelativeLayout params, aligned to the
		// parent's right edge when TDFieldOptionRight is set.
		if (this.field.params.contains("TDFieldOptionSingleLine") || this.field.params.contains("TDFieldOptionSameLine"))
		{
			final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

			if (this.field.params.contains("TDFieldOptionRight"))
				params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

			this.setLayoutParams(params);
		}
	}

	public FormTextLabelTextView(final Context context, final Field field, final BaseViewController vc)
	{
		// The Field constructor runs first, so flags, layout and the plain title are in place
		// before the link spans are built.
		this(context, field);

		this.vc = vc;

		// Each link with a non-empty string found in the title is styled at its first occurrence
		// only: for the title "Call us or email us" and the link "us", only the first "us" is
		// spanned.
		if (field.links.size() > 0)
		{
			final SpannableStringBuilder builder = new SpannableStringBuilder(field.title);

			for (final Link link : field.links)
			{
				if (!link.string.isEmpty() && field.title.contains(link.string))
				{
					final int index = field.title.indexOf(link.string);

					if (link.url.equals("http://bold"))
					{
						this.setMovementMethod(LinkMovementMethod.getInstance());
						builder.setSpan(new CustomTypefaceSpan(TDFonts.fieldBodyFont().inBold().getTypeface()), index, index + link.string.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
					else
					{
						this.setMovementMethod(new LinkTouchMovementMethod());
						builder.setSpan(new BoldClickableSpan(this.labelColor)
						{
							@Override
							public void onClick(final View widget)
							{
								// Opening is skipped while the TalkBack links menu is open, and
								// under TalkBack when there are several links, because the menu is
								// used to reach them instead.
								if (!((ActivityBase) FormTextLabelTextView.this.context).contextMenuOpen && (!ApiInstance.isTalkbackEnabled() || field.links.size() <= 1))
									FormTextLabelTextView.this.vc.openUrl(link.url);
							}
						}, index, index + link.string.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
				}
			}

			this.originalText = builder;
			// Goes through the setText override, so applyKerning adds its own spans on top of the
			// builder.
			this.setText(builder);
		}
		else if (this.field.params.contains("TDFieldOptionMarkdown"))
		{
			Misc.setTextWithMarkdown(context, this, this.field.title);
		}
		else if (this.field.params.contains("TDFieldOptionHTML"))
		{
			this.setText(Html.fromHtml(this.field.title));
		}
		else
		{
			this.setText(field.title);
		}

		this.handlePositionParams();
	}

	private void setAppearance()
	{
		// With no field textColor, the existing labelColor is reused.
		if (this.field != null && !this.field.textColor.isEmpty())
			this.labelColor = ColorUtils.colorForColorString(this.context, this.field.textColor);

		this.setTextColor(this.labelColor);

		TDFont font = TDFonts.fieldBodyFont();

		// Font precedence is the FontPharmacy subtitle font, then either header option, else the
		// body font; bold is applied on top of the chosen font.
		if (this.field != null && this.field.params.contains("TDFieldOptionFontPharmacy"))
			font = TDFonts.listCellSubtitleFont();
		else if (this.field != null && (this.field.params.contains("TDFieldOptionFontHeader") || this.field.params.contains("TDFieldOptionFontMediumHeader")))
			font = TDFonts.fieldHeaderFont();

		if (this.isBold)
			font = font.inBold();

		// When TDFont.limitFontScale(field) is true, the font is set with an extra 1.2f argument.
		if (TDFont.limitFontScale(this.field))
			TDFont.setFont(this, font, 1.2f);
		else
			TDFont.setFont(this, font);
	}

	public void setDefaultKerning()
	{
		this.applyKerning();
	}

	@Override
	public void setText(final CharSequence text, final BufferType type)
	{
		// Does not call super directly: the text is stored first, and applyKerning sets what is
		// shown; upper-casing goes through toString, so any spans in the input are dropped.
		if (this.allCaps)
			this.originalText = text.toString().toUpperCase();
		else
			this.originalText = text;

		this.applyKerning();
		// Appearance is reapplied on every text change, so color and font follow the current field
		// options.
		this.setAppearance();
	}

	@Override
	public CharSequence getText()
	{
		return this.originalText;
	}

	private void applyKerning()
	{
		if (this.originalText == null)
			return;

		// Starts from a fresh SpannableString of originalText and adds spans link by link in list
		// order.
		Spannable spanString = new SpannableString(this.originalText);

		if (this.field != null && this.field.links != null)
		{
			for (final Link link : this.field.links)
			{
				if (link.url != null)
				{
					// The title is tested, but the index is searched in the displayed text; with
					// caps on, "us" is not found in "CALL US", the index is -1 and no span is
					// added.
					if (link.url.equals("http://bold") && this.field.title.contains(link.string))
					{
						this.setMovementMethod(LinkMovementMethod.getInstance());
						final int index = spanString.toString().indexOf(link.string);
						final Typeface font = TDFonts.fieldBodyFont().inBold().getTypeface();

						if (index != -1)
							spanString.setSpan(new CustomTypefaceSpan(font), index, index + link.string.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
					else if (link.url.startsWith("http://gardafen/action/call") || link.url.startsWith("http://gardafen/action/screen"))
					{
						this.setMovementMethod(LinkMovementMethod.getInstance());

						if (this.originalText != null)
						{
							super.setText(this.originalText, BufferType.SPANNABLE);
							return;
						}
					}
					else if (link.field != null && link.field.params.contains("TDFieldOptionIsLink") && this.vc != null && this.field.links.size() == 1)
					{
						this.setMovementMethod(new LinkTouchMovementMethod());

						spanString = new SpannableString(link.string);
						BoldClickableSpan span;
						span = new BoldClickableSpan(this.labelColor)
						{
							@Override
							public void onClick(final View widget)
							{
								FormTextLabelTextView.this.vc.openUrl(link.url);
							}
						};

						final int index = spanString.toString().indexOf(link.string);
						spanString.setSpan(span, index, index + link.string.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
					else if (link.field != null && this.vc != null && this.field.title.contains(link.string))
					{
						this.setMovementMethod(new LinkTouchMovementMethod());

						BoldClickableSpan span;
						span = new BoldClickableSpan(this.labelColor)
						{
							@Override
							public void onClick(final View widget)
							{
								FormTextLabelTextView.this.vc.openUrl(link.url);
							}
						};

						final int index = spanString.toString().indexOf(link.string);

						if (index != -1)
							spanString.setSpan(span, index, index + link.string.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
				}
			}
		}

		super.setText(spanString, BufferType.SPANNABLE);

		// Letter spacing is only available from API 21 (Lollipop) on.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			this.setLetterSpacing(Misc.getDefaultLetterSpacing(this.getContext()));
	}

	public void setBold(final boolean bold)
	{
		this.isBold = bold;
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event)
	{
		// Default handling applies when the field has links or no click listener, or the parent is
		// one of the two form containers, or a RelativeLayout with the cell id; && binds tighter
		// than ||, so the id test pairs only with the RelativeLayout check.
		if ((this.field != null && (this.field.links.size() > 0 || this.field.clickActionListener == null))
				|| this.getParent() instanceof FormTextFieldContainer || this.getParent() instanceof FormTextLabelContainer
				|| this.getParent() instanceof RelativeLayout
				&& ((RelativeLayout) this.getParent()).getId() == R.id.gardafen_cell_multiple_relative_layout)
		{
			return super.onTouchEvent(event);
		}

		// Otherwise the label shows the highlight color while pressed or moving and restores
		// labelColor on any other action.
		if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE)
			this.setTextColor(ColorUtils.getHighlightColor(this.labelColor));
		else
			this.setTextColor(this.labelColor);

		// Releasing the touch fires the click listener, and the event is then passed on to a
		// FormTextLabel or FooterIconButton parent and consumed.
		if (event.getAction() == MotionEvent.ACTION_UP)
			this.callOnClick();

		if (this.getParent() instanceof FormTextLabel)
			((FormTextLabel) this.getParent()).onTouchEvent(event, false);
		else if (this.getParent() instanceof FooterIconButton)
			((FooterIconButton) this.getParent()).onTouchEvent(event);

		return true;
	}

	private void setFieldParams()
	{
		// Flags are only switched on here and never back off.
		for (final String option : this.field.params)
		{
			if (option.equals("TDFieldOptionBold"))
				this.isBold = true;

			if (option.equals("TDFieldOptionCapitalizeCharacters"))
				this.allCaps = true;
		}
	}

	@Override
	public int getBottomMargin()
	{
		return this.getResources().getDimensionPixelSize(R.dimen.gardafen_text_field_label_bottom_padding);
	}

	@Override
	public void setFieldValue(final Object value)
	{
		// We do nothing. This is non-editable.
	}

	@Override
	public String getFieldValue()
	{
		// Always null, because a label contributes no value.
		return null;
	}

	@Override
	public Field getField()
	{
		return this.field;
	}

	@Override
	public void onConfigurationChanged()
	{
		this.setTextSize();
	}

	@Override
	protected void onCreateContextMenu(final ContextMenu menu)
	{
		// Under TalkBack with links, sets the activity's contextMenuOpen flag so that span taps
		// don't also open a url, and replaces the menu with a Links submenu holding one item per
		// non-bold link.
		if (ApiInstance.isTalkbackEnabled() && this.field.links.size() > 0)
		{
			((ActivityBase) this.context).contextMenuOpen = true;
			menu.clear();
			final SubMenu menuItems = menu.addSubMenu("Links");

			for (final Link link : this.field.links)
			{
				if (!link.url.equals("http://bold"))
				{
					menuItems.add(link.string).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
					{
						@Override
						public boolean onMenuItemClick(final MenuItem item)
						{
							FormTextLabelTextView.this.vc.openUrl(link.url);
							// Returning false leaves the item click unconsumed.
							return false;
						}
					});
				}
			}
		}
		super.onCreateContextMenu(menu);
		// Announced whether or not the links submenu was built.
		this.announceForAccessibility("Menu Open");
	}

	@Override
	public void sendAccessibilityEvent(final int eventType)
	{
		// For focus and click events under TalkBack, with a field and outside automated testing, a
		// spoken announcement replaces the default event, and super is not called on this path.
		if ((eventType == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED || eventType == AccessibilityEvent.TYPE_VIEW_CLICKED) && this.field != null && ApiInstance.isTalkbackEnabled() && !ApiInstance.isAutomatedTesting)
		{
			String text;

			// Label priority is accessibilityLabel, then title, then displayed text, then name,
			// then an empty string.
			if (this.field.accessibilityLabel != null)
				text = this.field.accessibilityLabel;
			else
			{
				if (this.field.title == null)
				{
					if (this.getText() != null)
						text = this.getText().toString();
					else
						text = this.field.name == null ? "" : this.field.name;
				}
				else
					text = this.field.title;
			}

			// Empty text falls back to the label that field.view points at.
			if (text.isEmpty() && this.field.view instanceof FormTextLabelTextView)
				text = ((FormTextLabelTextView) this.field.view).getText().toString();

			// One link equal to the whole text can be activated directly, other links need the
			// long-press menu, and fields with an action or click listener get the activate hint.
			if (this.field.title != null && this.field.links != null && this.field.links.size() > 0)
			{
				if (this.field.links.size() == 1 && this.field.links.get(0).string.equalsIgnoreCase(this.getText().toString()))
					text = text + ". Double tap to activate.";
				else
					text = text + ". Double tap and hold for links menu.";
			}
			else if (this.field != null && (this.field.action != null || this.field.clickActionListener != null))
				text = text + ". Double tap to activate.";

			this.announceForAccessibility(text);
		}
		else
		{
			if ((eventType == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED || eventType == AccessibilityEvent.TYPE_VIEW_CLICKED) && ApiInstance.isTalkbackEnabled())
			{
				// This path covers labels without a field or automated testing; a
				// FormTextFieldContainer grandparent with TDFieldOptionDatePicker adds a dropdown
				// hint after the plain announcement.
				boolean isDatePicker = false;

				if (this.getParent().getParent() instanceof FormTextFieldContainer)
					isDatePicker = ((FormTextFieldContainer) this.getParent().getParent()).field.params.contains("TDFieldOptionDatePicker");

				final String text = this.getText() == null ? "" : this.getText().toString();
				String announcement = text;

				if (text.isEmpty() && this.field != null && this.field.view instanceof FormTextLabelTextView)
					announcement = ((FormTextLabelTextView) this.field.view).getText().toString();

				if (this.field != null && this.field.title != null && this.field.links != null && this.field.links.size() > 0)
				{
					if (this.field.links.size() == 1 && this.field.links.get(0).string.equalsIgnoreCase(this.getText().toString()))
						this.announceForAccessibility(announcement + ". Double tap to activate.");
					else
						this.announceForAccessibility(announcement + ". Double tap and hold for links menu.");
				}
				else if (this.field != null && (this.field.action != null || this.field.clickActionListener != null))
					this.announceForAccessibility(announcement + ". Double tap to activate.");
				else
				{
					this.announceForAccessibility(announcement);

					if (isDatePicker)
						this.announceForAccessibility("Double tap to change " + text + " dropdown selection.");
				}
			}
			else
				super.sendAccessibilityEvent(eventType);
		}
	}
}
