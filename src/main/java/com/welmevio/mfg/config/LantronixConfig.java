/*
 * Command-line entry point that parses a required host and an optional model, and narrows the
 * model to one of two MATCHPORT names. It then asks LantronixUtil to enable serial flush on that
 * host. A parse error prints a stack trace and ends the run before any configuration is attempted.
 */
package com.welmevio.mfg.config;

import com.welmevio.lantronix.LantronixUtil;

import net.ihg.util.log.Log;

import snaq.util.jclap.CLAParser;
import snaq.util.jclap.OptionException;

public class LantronixConfig {
    public static void main(String[] args) {
        CLAParser parser = new CLAParser();
        parser.addStringOption("h", "host", "IP or hostname to configure", true, false);
        parser.addStringOption("m", "model", "Lantronix module name: ar | bg", false, false);

        String h = null;
        String m = null;
        try {
            parser.parse(args);

            h = parser.getStringOptionValue("h", null);
            m = parser.getStringOptionValue("m", null);
            // Short forms map to full names, e.g. "bg" becomes "MATCHPORT_BG". Any other value,
            // including a full name, passes unchanged to the checks below.
            if ("ar".equalsIgnoreCase(m) || "bg".equalsIgnoreCase(m)) {
                m = "MATCHPORT_" + m.toUpperCase();
            }
            // A missing model defaults to MATCHPORT_AR, and an unknown value falls back to it with
            // a logged notice rather than an error.
            if (m == null) {
                m = "MATCHPORT_AR";
            } else if (!"MATCHPORT_AR".equals(m)
                    && !"MATCHPORT_BG".equals(m)) {
                Log.info("Wrong model type: " + m);
                Log.info("using default type: MATCHPORT_AR");
                m = "MATCHPORT_AR";
            }

        } catch (OptionException e) {
            e.printStackTrace();
            return;
        }

        LantronixConfig la = new LantronixConfig();
        la.configure(h, m);
    }

    private void configure(String h, String m) {
        try {
            // The model is passed before the host. Any failure is printed and not rethrown, so
            // main returns normally either way.
            LantronixUtil.enableSerialFlush(m, h);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
