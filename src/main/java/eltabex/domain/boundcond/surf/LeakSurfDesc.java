/*
 * Describes a surface that leaks onto a zone path; two descriptions are equal when their paths are
 * equal under theUtil.equal, and the hash likewise uses only the path.
 */
package eltabex.domain.boundcond.surf;

import thunderheadeng.util.theUtil;

public class LeakSurfDesc implements ISurfDesc {
	static final long serialVersionUID = 1L;

	public final ZonePath d_leak;
	
	public LeakSurfDesc(ZonePath _d_leak) {
		d_leak = _d_leak;
	}
	
	@Override public int hashCode() {
		return 31*7+theUtil.hashCode(d_leak);
	}
	
	@Override public boolean equals(final Object obj) {
		if (obj == this) return true;
		if (!(obj instanceof LeakSurfDesc)) return false;
		LeakSurfDesc sd = (LeakSurfDesc)obj;
		return theUtil.equal(d_leak, sd.d_leak);
	}
}
