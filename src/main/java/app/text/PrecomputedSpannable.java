/*
 * Holds the layout parameters that decide how precomputed text is measured: paint, text direction,
 * break strategy and hyphenation frequency. They live in the nested Params value class and its
 * Builder. On Android Q and later each Params also carries a matching platform
 * PrecomputedText.Params; below Q that field is null and only the plain values are kept. isSameAs
 * tells whether two Params would measure text alike, equals adds the text direction, and hashCode
 * mixes the paint values, the direction and the two ints.
 */
package app.text;

import android.os.Build;
import android.text.Layout;
import android.text.PrecomputedText;
import android.text.Spannable;
import android.text.TextDirectionHeuristic;
import android.text.TextDirectionHeuristics;
import android.text.TextPaint;
import android.text.TextUtils;
import java.util.Objects;

/**
 * Abstract, and declares nothing here beyond Params; the Spannable methods are left to subclasses.
 */
public abstract class PrecomputedSpannable implements Spannable
{
	public static final class Params
	{
		/**
		 * Starts from high-quality line breaking, normal hyphenation and first-strong-LTR
		 * direction. Each setter overwrites one value and returns the builder for chaining.
		 */
		public static class Builder
		{
			private final TextPaint textPaint;
			private       int       breakStrategy;
			private       int       hyphenationFrequency;
			private       TextDirectionHeuristic textDirection;

			public Builder (final TextPaint textPaint)
			{
				this.textPaint = textPaint;
				this.breakStrategy = Layout.BREAK_STRATEGY_HIGH_QUALITY;
				this.hyphenationFrequency = Layout.HYPHENATION_FREQUENCY_NORMAL;
				this.textDirection = TextDirectionHeuristics.FIRSTSTRONG_LTR;
			}

			public Builder setBreakStrategy (final int breakStrategy)
			{
				this.breakStrategy = breakStrategy;
				return this;
			}

			public Builder setHyphenationFrequency (final int hyphenationFrequency)
			{
				this.hyphenationFrequency = hyphenationFrequency;
				return this;
			}

			public Builder setTextDirection (final TextDirectionHeuristic textDirection)
			{
				this.textDirection = textDirection;
				return this;
			}

			/**
			 * The constructor takes its arguments in the order paint, direction, break strategy,
			 * hyphenation, which differs from the builder's field order.
			 */
			public Params build () {return new Params (this.textPaint, this.textDirection, this.breakStrategy, this.hyphenationFrequency);}
		}

		private final TextPaint                textPaint;
		private final TextDirectionHeuristic   textDirection;
		private final int                      breakStrategy;
		private final int                      hyphenationFrequency;
		/**
		 * Built only on Q and later and null on older releases, so readers must check it before
		 * use.
		 */
		final         PrecomputedText.Params   params;

		Params (final TextPaint textPaint, final TextDirectionHeuristic textDirection, final int breakStrategy,
				final int hyphenationFrequency)
		{
			// Creates the platform object from the same four values, so the plain fields and the
			// platform params agree.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
			{this.params = new PrecomputedText.Params.Builder (textPaint).setBreakStrategy (breakStrategy).setHyphenationFrequency (hyphenationFrequency).setTextDirection (
					textDirection).build ();}
			else { this.params = null; }
			this.textPaint = textPaint;
			this.textDirection = textDirection;
			this.breakStrategy = breakStrategy;
			this.hyphenationFrequency = hyphenationFrequency;
		}

		/**
		 * Copies the four values out of an existing platform object. Below Q the platform
		 * reference is not kept, matching the other constructor.
		 */
		public Params (final PrecomputedText.Params params)
		{
			this.textPaint = params.getTextPaint ();
			this.textDirection = params.getTextDirection ();
			this.breakStrategy = params.getBreakStrategy ();
			this.hyphenationFrequency = params.getHyphenationFrequency ();
			this.params = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ? null : params;
		}

		/**
		 * Compares the values that change how glyphs are measured, in this order: the two ints,
		 * size, scale, skew, letter spacing, elegant height, font feature settings, paint flags,
		 * locales and typeface. It stops at the first difference and does not compare text
		 * direction.
		 */
		public boolean isSameAs (final Params other)
		{
			if (this.breakStrategy != other.getBreakStrategy ()) { return false; }
			if (this.hyphenationFrequency != other.getHyphenationFrequency ()) { return false; }
			if (this.textPaint.getTextSize () != other.getTextPaint ().getTextSize ()) { return false; }
			if (this.textPaint.getTextScaleX () != other.getTextPaint ().getTextScaleX ()) { return false; }
			if (this.textPaint.getTextSkewX () != other.getTextPaint ().getTextSkewX ()) { return false; }
			if (this.textPaint.getLetterSpacing () != other.getTextPaint ().getLetterSpacing ()) { return false; }
			if (this.textPaint.isElegantTextHeight () != other.getTextPaint ().isElegantTextHeight ()) { return false; }
			if (!TextUtils.equals (
					this.textPaint.getFontFeatureSettings (),
					other.getTextPaint ().getFontFeatureSettings ())) { return false; }
			if (this.textPaint.getFlags () != other.getTextPaint ().getFlags ()) { return false; }
			if (!this.textPaint.getTextLocales ().equals (other.getTextPaint ().getTextLocales ())) { return false; }
			// A null typeface matches only another null; otherwise Typeface.equals decides.
			if (this.textPaint.getTypeface () == null)
			{
				if (other.getTextPaint ().getTypeface () != null) { return false; }
			}
			else if (!this.textPaint.getTypeface ().equals (other.getTextPaint ().getTypeface ())) { return false; }
			return true;
		}

		public int getBreakStrategy () {return this.breakStrategy;}

		public int getHyphenationFrequency () {return this.hyphenationFrequency;}

		public TextDirectionHeuristic getTextDirection () {return this.textDirection;}

		public TextPaint getTextPaint () {return this.textPaint;}

		@Override
		public boolean equals (final Object o)
		{
			if (o == this) { return true; }
			if (!(o instanceof Params)) { return false; }
			final Params other = (Params) o;
			if (!this.isSameAs (other)) { return false; }
			// Direction heuristics are compared by reference, so two Params match only when they
			// hold the same instance, such as the same TextDirectionHeuristics constant.
			if (this.textDirection != other.getTextDirection ()) { return false; }
			return true;
		}

		@Override
		public int hashCode ()
		{
			// Leaves out font feature settings, which isSameAs compares, so Params that differ
			// only there share a hash but are still unequal.
			return Objects.hash (this.textPaint.getTextSize (), this.textPaint.getTextScaleX (),
					this.textPaint.getTextSkewX (), this.textPaint.getLetterSpacing (), this.textPaint.getFlags (),
					this.textPaint.getTextLocales (), this.textPaint.getTypeface (),
					this.textPaint.isElegantTextHeight (), this.textDirection, this.breakStrategy,
					this.hyphenationFrequency);
		}

		@Override
		public String toString ()
		{
			// Also prints font variation settings, which neither isSameAs nor hashCode reads, so
			// two equal Params may print differently.
			final String s = "{" + "textSize=" + this.textPaint.getTextSize () + ", textScaleX=" + this.textPaint.getTextScaleX () + ", textSkewX=" + this.textPaint.getTextSkewX () + ", letterSpacing=" + this.textPaint.getLetterSpacing () + ", elegantTextHeight=" + this.textPaint.isElegantTextHeight () + ", textLocale=" + this.textPaint.getTextLocales () + ", typeface=" + this.textPaint.getTypeface () + ", variationSettings=" + this.textPaint.getFontVariationSettings () + ", textDir=" + this.textDirection + ", breakStrategy=" + this.breakStrategy + ", hyphenationFrequency=" + this.hyphenationFrequency + "}";
			return s;
		}
	}
}
