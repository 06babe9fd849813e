/*
 * ZK device variant that prefixes every log and error message with "ZK-A8-" and the device name.
 */
package zeyt.mw.terms.zksoftware;

public class ZKA8 extends ZK {
    @Override
    public void log(String msg) {
	mwLog.log("ZK-A8-" + getDevInfo().getName(), msg);
    }

    @Override
    public void error(String msg) {
	mwLog.error("ZK-A8-" + getDevInfo().getName(), msg);
    }

    @Override
    public void error(String msg, Exception e) {
	mwLog.error("ZK-A8-" + getDevInfo().getName(), msg, e);
    }

}
