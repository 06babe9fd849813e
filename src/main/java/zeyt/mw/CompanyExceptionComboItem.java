/*
 * Wraps a CompanyException as a combo box entry that shows its name, with a null exception
 * standing for the "- Not Selected -" entry; two items are equal when they hold the same object or
 * exceptions with the same id.
 */
package zeyt.mw;

import zeyt.util.Util;

public class CompanyExceptionComboItem {
	protected CompanyException pc;
	public CompanyExceptionComboItem(CompanyException companyException) {
		pc = companyException;
	}

	public String toString() {
		if (pc == null)
			return "- Not Selected -";
		return pc.getName();
	}

	public CompanyException getCompanyException() {
		return pc;
	}

	public boolean equals(Object o) {
		if (o instanceof CompanyExceptionComboItem) {
			if (pc == ((CompanyExceptionComboItem)o).pc)
				return true;
			if ((pc == null) || (((CompanyExceptionComboItem)o).pc == null)) {
				return false;
			}
			return pc.getId() == ((CompanyExceptionComboItem)o).pc.getId();
		}
		return false;
	}
	public int hashCode() {
		return Util.hashCode(pc==null ? 0 : pc.getId());
	}
}
