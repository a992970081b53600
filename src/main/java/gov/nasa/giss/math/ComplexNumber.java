/*
 * Holds a complex value as two final doubles, and each arithmetic method builds a new result from
 * the parts of this number and its argument.
 */
package gov.nasa.giss.math;

/**
 * An immutable complex number. Every operation returns a new instance, so instances may be
 * shared freely.
 */
public class ComplexNumber {

	private final double re_;
	private final double im_;

	/**
	 * Creates a complex number re + im*i.
	 * @param re Real part
	 * @param im Imaginary part
	 */
	public ComplexNumber(double re, double im) {
		re_ = re;
		im_ = im;
	}

	/** @return The real part */
	public double getReal() {
		return re_;
	}

	/** @return The imaginary part */
	public double getImaginary() {
		return im_;
	}

	/**
	 * @param c Addend
	 * @return this + c
	 */
	public ComplexNumber add(ComplexNumber c) {
		return new ComplexNumber(re_ + c.re_, im_ + c.im_);
	}

	/**
	 * @param c Subtrahend
	 * @return this - c
	 */
	public ComplexNumber subtract(ComplexNumber c) {
		return new ComplexNumber(re_ - c.re_, im_ - c.im_);
	}

	/**
	 * @param c Factor
	 * @return this * c
	 */
	public ComplexNumber multiplyBy(ComplexNumber c) {
		// (a+bi)(c+di) = (ac - bd) + (ad + bc)i; for example, (1+2i)(3+4i) = -5 + 10i.
		return new ComplexNumber(re_ * c.re_ - im_ * c.im_, re_ * c.im_ + im_ * c.re_);
	}

	/**
	 * @param d Real factor
	 * @return this * d
	 */
	public ComplexNumber multiplyBy(double d) {
		return new ComplexNumber(re_ * d, im_ * d);
	}

	/**
	 * Complex division, scaled to avoid overflow (Smith's method). Division by zero gives
	 * infinite or NaN parts.
	 * @param c Divisor
	 * @return this / c
	 */
	public ComplexNumber divideBy(ComplexNumber c) {
		double a = c.re_, b = c.im_;
		// Dividing through by the larger part of the divisor keeps the ratio r within [-1, 1], so
		// the squares of the divisor's parts that the plain formula uses are never formed and
		// cannot overflow.
		if (Math.abs(a) >= Math.abs(b)) {
			if (a == 0 && b == 0) {
				// A zero divisor skips the ratio, which would be 0/0, and divides each part by
				// zero; for example, (1 + 0i)/0 gives Infinity for the real part and NaN for the
				// imaginary part.
				return new ComplexNumber(re_ / 0.0, im_ / 0.0);
			}
			// Example: for (1+2i)/(3+4i), r = 4/3 and den = 3 + 16/3 = 25/3, giving the parts (1 +
			// 8/3)/(25/3) = 0.44 and (2 - 4/3)/(25/3) = 0.08.
			double r = b / a;
			double den = a + b * r;
			return new ComplexNumber((re_ + im_ * r) / den, (im_ - re_ * r) / den);
		}
		double r = a / b;
		double den = a * r + b;
		return new ComplexNumber((re_ * r + im_) / den, (im_ * r - re_) / den);
	}

	@Override
	public String toString() {
		// The sign of the imaginary part goes into the operator and its magnitude after it, as in
		// "1.0 - 2.0i". A negative zero imaginary part prints as " + 0.0i", because -0.0 < 0 is
		// false.
		return re_ + (im_ < 0 ? " - " : " + ") + Math.abs(im_) + "i";
	}
}
