/*
 * Describes one kind of terminal: its numeric type id, display name, a type name and the package
 * that handles it. A package can be given explicitly. Otherwise getMWPackage derives it from the
 * type name through a fixed table of names and keeps the result in mwPackage, so the table is
 * consulted only until a match is found.
 */
package zeyt.mw;

public class TerminalType
{
	protected int typeId;
	protected String name;
	protected String mwTypeName;
	protected String mwPackage;
	
	/**
	 * TerminalTypes builds these from preference entries and passes empty strings when the type
	 * name or package is absent.
	 */
	TerminalType(int t, String n, String m, String p)
	{
		typeId = t;
		name = n;
		mwTypeName = m;
		mwPackage = p;
	}
	
	public String getName()
	{ return name; }
	
	public int getTypeId()
	{ return typeId; }
	
	public String getMWTypeName()
	{ return mwTypeName; }
	
	public String getMWPackage()
	{
		// An explicit package always wins; only a blank one starts the lookup below, and a matched
		// package is stored, so later calls return it directly.
		if (MWUtils.isBlank(mwPackage))
		{
			// Each branch compares the type name with a fixed set of names, and several names can
			// share one package; a type name of PG2 gives pg, and every listed upload name gives
			// upload.
			if (MWUtils.equals(mwTypeName,"PG1") ||
				 MWUtils.equals(mwTypeName,"PG2") ||
				 MWUtils.equals(mwTypeName,"PG3"))
				 mwPackage = "pg";
			else if (MWUtils.equals(mwTypeName,"RSI") ||
						MWUtils.equals(mwTypeName,"RSI4000") ||
				 		MWUtils.equals(mwTypeName,"RSI_Modem") ||
				 		MWUtils.equals(mwTypeName,"RSI4000_Modem") ||
				 		MWUtils.equals(mwTypeName,"RSI_Serial") ||
				 		MWUtils.equals(mwTypeName,"RSI4000_Serial"))
				 mwPackage = "rsi";
			else if (MWUtils.equals(mwTypeName,"SST"))
				 mwPackage = "sst";
			else if (MWUtils.equals(mwTypeName,"Synel") ||
				 MWUtils.equals(mwTypeName,"Synel760"))
				 mwPackage = "synel";
			else if (MWUtils.equals(mwTypeName,"Tranz330"))
				 mwPackage = "tranz";
			else if (MWUtils.equals(mwTypeName,"EmpUpload") ||
					 MWUtils.equals(mwTypeName,"EmployeeScheduleUpload") ||
					 MWUtils.equals(mwTypeName,"PunchUpload") ||
					 MWUtils.equals(mwTypeName,"ABalanceUpload") ||
					 MWUtils.equals(mwTypeName,"ABalancePersonalUpload") ||
					 MWUtils.equals(mwTypeName,"Accrual2BalanceUpload") ||
					 MWUtils.equals(mwTypeName,"TimeOffTakenUpload") ||
					 MWUtils.equals(mwTypeName,"CCUpload") ||
					 MWUtils.equals(mwTypeName,"RawPunchTimeUpload") ||
					 MWUtils.equals(mwTypeName,"RateTableUpload") ||
					 MWUtils.equals(mwTypeName,"PunchCodeLookupTablesUpload") ||
					 MWUtils.equals(mwTypeName,"ExtraPayUpload") ||
					 MWUtils.equals(mwTypeName,"EmpTaxSettingsUpload") ||
					 MWUtils.equals(mwTypeName,"EmpDirectDepositUpload") ||
					 MWUtils.equals(mwTypeName,"EmpDeductionUpload") ||
					 MWUtils.equals(mwTypeName,"BaseCompHistoryUpload") ||
					 MWUtils.equals(mwTypeName,"GroupACLUpload") ||
					 MWUtils.equals(mwTypeName,"CCListUpload") ||
					 MWUtils.equals(mwTypeName,"OnTheFlyScheduleUpload") ||
					 MWUtils.equals(mwTypeName,"PlannerShiftsUpload") ||
					 MWUtils.equals(mwTypeName,"EmployeePayrollDataUpload") ||
					 MWUtils.equals(mwTypeName,"CompanyInformationUpload") ||
					 MWUtils.equals(mwTypeName,"CompanySettingsUpload") ||
					 MWUtils.equals(mwTypeName,"InvoiceGeneratorItemsUpload") ||
					 MWUtils.equals(mwTypeName,"InvoiceGeneratorsUpload") ||
					 MWUtils.equals(mwTypeName,"TelephonyPhonesUpload"))
				 mwPackage = "upload";
			else if (MWUtils.equals(mwTypeName,"MacSema"))
				 mwPackage = "macsema";
			else if (MWUtils.equals(mwTypeName,"LocalClockSynch"))
				 mwPackage = "funcs";
			else if (MWUtils.equals(mwTypeName,"GenericSerial"))
				 mwPackage = "opticon";
			else if (MWUtils.equals(mwTypeName,"GenusG1"))
				 mwPackage = "genus";
			else if (MWUtils.equals(mwTypeName,"SmartClock"))
				 mwPackage = "smartclock";
		}
		// When no name matches, the original blank value is returned unchanged and the lookup runs
		// again on the next call.
		return mwPackage;
	}

}
