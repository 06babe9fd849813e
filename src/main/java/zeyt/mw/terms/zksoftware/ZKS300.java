/*
 * ZK device variant that logs under "ZK-S300-" plus the device name, and reports that it does not
 * support fingerprints.
 */
package zeyt.mw.terms.zksoftware;

public class ZKS300 extends ZK {
    @Override
    public void log(String msg) {
	mwLog.log("ZK-S300-" + getDevInfo().getName(), msg);
    }

    @Override
    public void error(String msg) {
	mwLog.error("ZK-S300-" + getDevInfo().getName(), msg);
    }

    @Override
    public void error(String msg, Exception e) {
	mwLog.error("ZK-S300-" + getDevInfo().getName(), msg, e);
    }

    @Override
    public boolean doesSupportFingerPrints() {
	return false;
    }

}
