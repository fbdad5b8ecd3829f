package android.support.v4.i.a;

import android.os.Build;

public class n {
	private static c_2 a;
	private final Object b;

	static {
		// The highest matching level wins; d adds nothing over b_2, so 16 and up behave exactly
		// like 15.
		if (Build.VERSION.SDK_INT >= 16)
			a = new d();
		else if (Build.VERSION.SDK_INT >= 15)
			a = new b_2();
		else if (Build.VERSION.SDK_INT >= 14)
			a = new a_2();
		else {
			a = new e();
		}
	}

	@Deprecated
	public n(Object target) {
		this.b = target;
	}

	/**
	 * Public names do not match strategy names: a(int) goes to b, b to a, c to e, e to d, d to c;
	 * only f and g match.
	 */
	public void a(int value) {
		a.b(this.b, value);
	}

	public void a(boolean enabled) {
		a.a(this.b, enabled);
	}

	public void b(int value) {
		a.a(this.b, value);
	}

	public void c(int value) {
		a.e(this.b, value);
	}

	public void e(int value) {
		a.d(this.b, value);
	}

	public void d(int value) {
		a.c(this.b, value);
	}

	public void f(int value) {
		a.f(this.b, value);
	}

	public void g(int value) {
		a.g(this.b, value);
	}

	/**
	 * Equality follows the wrapped object only; two instances with null targets are equal,
	 * matching the hash of 0 for null.
	 */
	public boolean equals(Object obj) {
		boolean bool = true;
		if (this != obj)
			if (obj == null)
				bool = false;
			else if (getClass() != obj.getClass())
				bool = false;
			else {
				n other = (n) obj;
				if (this.b == null) {
					if (other.b != null)
						bool = false;
				} else
					bool = this.b.equals(other.b);
			}
		return bool;
	}

	public int hashCode() {
		if (this.b == null)
			return 0;
		return this.b.hashCode();
	}

	static class d extends b_2 {
	}

	static class b_2 extends a_2 {
		/**
		 * f and g take effect only from level 15; at 14 they stay no-ops.
		 */
		public void f(Object target, int value) {
			p.a(target, value);
		}

		public void g(Object target, int value) {
			p.b(target, value);
		}
	}

	static class a_2 extends n.e {
		/**
		 * Level 14 forwards six of the eight calls.
		 */
		public void a(Object target, int value) {
			o.a(target, value);
		}

		public void a(Object target, boolean enabled) {
			o.a(target, enabled);
		}

		public void b(Object target, int value) {
			o.b(target, value);
		}

		public void c(Object target, int value) {
			o.c(target, value);
		}

		public void d(Object target, int value) {
			o.d(target, value);
		}

		public void e(Object target, int value) {
			o.e(target, value);
		}
	}

	/**
	 * Below level 14 every call is silently ignored.
	 */
	static class e implements n.c_2 {
		public void a(Object target, int value) {
		}

		public void a(Object target, boolean enabled) {
		}

		public void b(Object target, int value) {
		}

		public void c(Object target, int value) {
		}

		public void d(Object target, int value) {
		}

		public void e(Object target, int value) {
		}

		public void f(Object target, int value) {
		}

		public void g(Object target, int value) {
		}
	}

	static interface c_2 {
		public abstract void f(Object target, int value);

		public abstract void g(Object target, int value);

		public abstract void e(Object target, int value);

		public abstract void d(Object target, int value);

		public abstract void c(Object target, int value);

		public abstract void b(Object target, int value);

		public abstract void a(Object target, boolean enabled);

		public abstract void a(Object target, int value);
	}
}
