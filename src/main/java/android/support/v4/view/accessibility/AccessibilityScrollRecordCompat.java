/*
 * Wraps an untyped accessibility record and forwards each setter to a strategy chosen once by
 * platform level. Each strategy class extends the one for the level below and overrides only the
 * setters its level adds. Setters a level lacks fall through to StubImpl's empty bodies. Equality
 * and hash code come from the wrapped record, so two wrappers of the same record are equal.
 */
package android.support.v4.view.accessibility;

import android.os.Build;

/**
 * The scroll and item setters of an AccessibilityRecord, with the level-15 max-scroll setters that
 * the library's AccessibilityRecordCompat (r7) lacks.
 */
public class AccessibilityScrollRecordCompat {
	/**
	 * One stateless strategy for the process, shared by all wrappers because every call passes the
	 * record in.
	 */
	private static RecordImpl impl;
	/**
	 * Stored exactly as given; nothing here checks its type or null-ness.
	 */
	private final Object record;

	static {
		// The highest matching level wins; JellyBeanImpl adds nothing, so 16 and up behave exactly
		// like 15.
		if (Build.VERSION.SDK_INT >= 16)
			impl = new JellyBeanImpl();
		else if (Build.VERSION.SDK_INT >= 15)
			impl = new IcsMr1Impl();
		else if (Build.VERSION.SDK_INT >= 14)
			impl = new IcsImpl();
		else {
			impl = new StubImpl();
		}
	}

	@Deprecated
	public AccessibilityScrollRecordCompat(Object target) {
		this.record = target;
	}

	public void setItemCount(int value) {
		impl.setItemCount(this.record, value);
	}

	public void setScrollable(boolean enabled) {
		impl.setScrollable(this.record, enabled);
	}

	public void setFromIndex(int value) {
		impl.setFromIndex(this.record, value);
	}

	public void setToIndex(int value) {
		impl.setToIndex(this.record, value);
	}

	public void setScrollY(int value) {
		impl.setScrollY(this.record, value);
	}

	public void setScrollX(int value) {
		impl.setScrollX(this.record, value);
	}

	public void setMaxScrollX(int value) {
		impl.setMaxScrollX(this.record, value);
	}

	public void setMaxScrollY(int value) {
		impl.setMaxScrollY(this.record, value);
	}

	/**
	 * Same object gives true, and null or a different runtime class gives false. Otherwise the
	 * wrapped records are compared, with a null record equal only to another null record. Because
	 * getClass() is compared exactly, a subclass instance wrapping the same record is not equal.
	 */
	public boolean equals(Object obj) {
		boolean bool = true;
		if (this != obj)
			if (obj == null)
				bool = false;
			else if (getClass() != obj.getClass())
				bool = false;
			else {
				AccessibilityScrollRecordCompat other = (AccessibilityScrollRecordCompat) obj;
				if (this.record == null) {
					if (other.record != null)
						bool = false;
				} else
					bool = this.record.equals(other.record);
			}
		return bool;
	}

	/**
	 * Kept in step with equals: a null record hashes to 0, otherwise to the record's own hash, so
	 * equal wrappers share a hash.
	 */
	public int hashCode() {
		if (this.record == null)
			return 0;
		return this.record.hashCode();
	}

	/**
	 * Declares nothing, so levels 16 and up run IcsMr1Impl's code.
	 */
	static class JellyBeanImpl extends IcsMr1Impl {
	}

	static class IcsMr1Impl extends IcsImpl {
		/**
		 * The max-scroll setters take effect only from level 15; at 14 they stay no-ops.
		 */
		public void setMaxScrollX(Object target, int value) {
			AccessibilityRecordCompatIcsMr1.setMaxScrollX(target, value);
		}

		public void setMaxScrollY(Object target, int value) {
			AccessibilityRecordCompatIcsMr1.setMaxScrollY(target, value);
		}
	}

	/**
	 * Level 14 strategy: six setters go through AccessibilityRecordCompatIcs, while the two
	 * max-scroll setters stay StubImpl's no-ops.
	 */
	static class IcsImpl extends StubImpl {
		public void setFromIndex(Object target, int value) {
			AccessibilityRecordCompatIcs.setFromIndex(target, value);
		}

		public void setScrollable(Object target, boolean enabled) {
			AccessibilityRecordCompatIcs.setScrollable(target, enabled);
		}

		public void setItemCount(Object target, int value) {
			AccessibilityRecordCompatIcs.setItemCount(target, value);
		}

		public void setScrollX(Object target, int value) {
			AccessibilityRecordCompatIcs.setScrollX(target, value);
		}

		public void setScrollY(Object target, int value) {
			AccessibilityRecordCompatIcs.setScrollY(target, value);
		}

		public void setToIndex(Object target, int value) {
			AccessibilityRecordCompatIcs.setToIndex(target, value);
		}
	}

	/**
	 * Every body is empty, so below level 14 every setter call is silently ignored.
	 */
	static class StubImpl implements RecordImpl {
		public void setFromIndex(Object target, int value) {
		}

		public void setScrollable(Object target, boolean enabled) {
		}

		public void setItemCount(Object target, int value) {
		}

		public void setScrollX(Object target, int value) {
		}

		public void setScrollY(Object target, int value) {
		}

		public void setToIndex(Object target, int value) {
		}

		public void setMaxScrollX(Object target, int value) {
		}

		public void setMaxScrollY(Object target, int value) {
		}
	}

	/**
	 * Each method takes the record as its first argument, which lets one instance serve all
	 * wrappers.
	 */
	interface RecordImpl {
		void setMaxScrollX(Object target, int value);

		void setMaxScrollY(Object target, int value);

		void setToIndex(Object target, int value);

		void setScrollY(Object target, int value);

		void setScrollX(Object target, int value);

		void setItemCount(Object target, int value);

		void setScrollable(Object target, boolean enabled);

		void setFromIndex(Object target, int value);
	}
}
