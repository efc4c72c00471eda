/*
 * start checks the runtime key first. A positive count in rtc marks the daemon licensed; otherwise
 * the machine key's license type goes to verifyLicense. The base start runs afterward.
 */
package cdata.jdbc.quickbooks;

import ZenveRa.DaemonBase;
import ZenveRa.LicenseManager;
import ZenveRa.LicenseTypes;

public class quickbooks2015Daemon extends DaemonBase {
    @Override
    public void start(String args) throws Exception {
        int[] rtc = new int[1];
        LicenseManager.checkRuntimeKey(1, getClass(), (String) null, rtc);
        String lice = LicenseTypes.LIC_TYPE_OF_LICENSE(LicenseManager.GetMachineKey());
        if (rtc[0] > 0)
            licensed = true;
        else {
                super.verifyLicense(lice, "Example JDBC Driver For QuickBooks 2015");
        }
        super.start(args);
    }
}
