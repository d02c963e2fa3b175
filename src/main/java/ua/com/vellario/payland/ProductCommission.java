/*
 * Holds one commission rule: a low and a high amount bound, plus a fixed amount and a percent
 * value. A negative fixed or percent value marks the rule as internal.
 */
package ua.com.vellario.payland;

import java.io.Serializable;

public class ProductCommission implements Serializable {

	private static final long serialVersionUID = -7356858283727309780L;

	private long amountFrom = 0L;
	private long amountTo = 0L;
	private long amountValue = 0L;
	private long percentValue = 0L;

	public ProductCommission(long from, long to, long amountValue, long percentValue) {
		this.amountFrom = from;
		this.amountTo = to;
		this.amountValue = amountValue;
		this.percentValue = percentValue;
	}

	public boolean isExternal() {
		return !isInternal();
	}

	public boolean isInternal() {
		// Example: amount -5 and percent 0 is internal, and amount 5 and percent 0 is external.
		// isExternal is the plain negation, so an all-zero rule counts as external.
		return (this.amountValue < 0L) || (percentValue < 0L);
	}

	public boolean isZero() {
		return (this.amountValue == 0L) && (this.percentValue == 0L);
	}

	public long getPercent() {
		return percentValue;
	}

	public long getAmount() {
		return amountValue;
	}

	public long getLowBound() {
		return this.amountFrom;
	}

	public long getHighBound() {
		return this.amountTo;
	}
}
