/*
 * Command-line entry point that parses the arguments and acts on the first matching option, in
 * this order: print the node id, the build number or the version text; run the license installer,
 * which reads its replies from standard input; otherwise run the daemon. Any exception prints its
 * message and exits with status -1.
 */
package cdata.jdbc.quickbooks;

import ZenveRa.CommandLine;
import ZenveRa.CommandLineOptions;
import ZenveRa.LicenseManager;

import java.io.InputStreamReader;

public class QuickBooksDriverMain {
	
	
    public static void main(String[] args) {
        try {
            CommandLineOptions options = CommandLine.parse(args);

            if (options.has(CommandLine.NODE_ID))
                System.out.println(LicenseManager.LIC_GETNODEID());
            else if (options.has(CommandLine.BUILD_NUMBER))
                System.out.println("5998");
            else if (options.has(CommandLine.VERSION))
                System.out.println("\r\nExample JDBC Driver for QuickBooks 2015 (Build: 15.0.5998.0)\r\nCopyright (c) 2016 Example Corp. - All rights reserved.");
            else if (options.has(CommandLine.INSTALL_LICENSE)) {
                quickbooks2015LicenseInstaller i = new quickbooks2015LicenseInstaller();
                i.setResponseReader(new InputStreamReader(System.in));
                i.install();
            } else
                CommandLine.run(new quickbooks2015Daemon(), options, "Example JDBC Driver For QuickBooks 2015");
        } catch (Exception e) {
            System.out.println("Error: " + e.getMessage());
            System.exit(-1);
        }
    }
	
}
