/*
 * Turns a comma-separated license string into a map from package id to count, and answers whether
 * a package is licensed. The constructor wraps the text in a License. It passes that License's
 * license() payload to parse_license only when the License is format-valid and not expired, or
 * format-valid with ignore_sha set. Until then the map holds only the base package with 5.
 * hasLicense and the count getters read the map, and LicenseValidator copies it to hand out counts
 * per adapter.
 */
package de.tordelia.wizepanel.core.license;

import de.tordelia.wizepanel.core.WpFile;
import de.tordelia.wizepanel.core.WpFileUtils;
import de.tordelia.wizepanel.core.WpUtils;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressWarnings("SpellCheckingInspection")
public class LicenseManager {

    public final static String FILE = "${env_var:WIZEPANEL_HOME}/license.txt";

    /**
     * license_id is the key in the count map and is also what toString returns, so the enum and
     * String lookups in hasLicense compare the same text.
     */
    public enum LicensePackages {
        WZP_SOFT_BA("WZP-SOFT-BA",
                "Base (UNLIMITED =0)", "", false),
        WZP_SOFT_EXCEL("WZP-SOFT-EXCEL",
                "MS Excel/CSV", "WZP-SW-EX-001-01", true),
        WZP_SOFT_OUTL("WZP-SOFT-OUTL",
                "MS Exchange", "WZP-SW-OL-001-01", true),
        WZP_SOFT_XML("WZP-SOFT-XML",
                "XML", "WZP-SW-XML-001-01", true),
        WZP_SOFT_DEA_EMS("WZP-SOFT-DEAEMS",
                "Dea EMS", "", true),
        WZP_SOFT_ASC_TIMETABLES("WZP-SOFT-ASCTIMETABLES",
                "Asc Time Tables", "", true),
        WZP_SOFT_TORDELIA_HTTP_GENERAL("WZP-SOFT-WILKEHTTPGENERAL",
                "Tordelia HTTP", "", true),
        WZP_SOFT_ICALENDAR("WZP-SOFT-ICALENDAR",
                "iCalendar", "WZP-SW-ICAL-001-01", true),
        WZP_SOFT_GOOGLECALENDAR("WZP-SOFT-GOOGLECALENDAR",
                "Google Calendar", "WZP-SW-GCAL-001-01", true),
        WZP_SOFT_EXGRAPH("WZP-SOFT-EXGRAPH",
                "MS Graph", "", true),
        WZP_SOFT_WEBUNTIS("WZP-SOFT-WEBUNTIS",
                "WebUntis", "", true),
        WZP_SOFT_BRANCHE("WZP-SOFT-BRANCHE",
                "UPI", "WZP-SW-IF-001-01", true),
        WZP_HARD_WIZESCREEN("WZP-HARD-WIZESCREEN",
                "WizeScreen", "WZP-SW-WSW/L-001-01", false),
        WZP_SET_UPGRADE("WZP-SET-UPGRADE",
                "???", "", false),
        WZP_SOFT_UPDATE("WZP-SOFT-UPDATE",
                "???", "", false),
        WZP_TEST_SOFT("WZP-TEST-SOFT",
                "[Intern]", "", false)
        ;
        public final String license_id;
        public final String description;
        public final String product_code;
        public final boolean base_required;

        LicensePackages(String license_id,
                        String description,
                        String product_code,
                        boolean base_required) {
            this.license_id = license_id;
            this.description = description;
            this.product_code = product_code;
            this.base_required = base_required;
        }

        @Override
        public String toString() {
            return license_id;
        }

    }
    /**
     * Filled by parse_license. Repeated ids are summed, and a count is negative when its token has
     * no count field.
     */
    private final Map<String, Integer> licenses = new HashMap<>();

    private License license = null;

    public LicenseManager(File file, boolean ignore_sha) {
        this(WpFileUtils.readTextFile(file, java.nio.charset.StandardCharsets.UTF_8), ignore_sha);
    }

    public LicenseManager(String string, boolean ignore_sha) {
        // This is the default when no text is given or the license is not accepted; parse_license
        // clears it and sets the base to 0.
        licenses.put(LicensePackages.WZP_SOFT_BA.license_id, 5);
        if(string == null) {
            return;
        }
        license = new License(string);
        // With ignore_sha, a format-valid but expired license is still parsed.
        if(hasValidLicense() || (exists() && license.hasValidFormat() && ignore_sha)) {
            parse_license(license.license());
        }
    }


    public boolean exists() {
        return license != null;
    }

    public boolean hasValidLicense() {
        return exists() && license.hasValidFormat() && !license.isExpired();
    }

    public Map<String, Integer> getLicenses() {
        return licenses;
    }

    public boolean hasLicense(LicenseManager.LicensePackages name) {
        if(name == LicenseManager.LicensePackages.WZP_SOFT_BA) {
            return true;
        }

        // The test package only has to be present with any count; WZP-SET-UPGRADE does not grant
        // it.
        if (name == LicenseManager.LicensePackages.WZP_TEST_SOFT) {
            return licenses.containsKey(name.license_id);
        }

        return hasLicense(name.license_id);
    }


    public boolean hasLicense(String license_id) {
        if(license_id.equals(LicensePackages.WZP_SOFT_BA.toString())) {
            return true;
        }
        // A WZP-SET-UPGRADE entry with any count grants every id. Otherwise the id must map to a
        // count above 0, so zero and negative counts fail.
        return licenses.containsKey(LicensePackages.WZP_SET_UPGRADE.toString()) ||
            (licenses.containsKey(license_id) && licenses.get(license_id) > 0);
    }

    public int getLicenseCount(LicenseManager.LicensePackages name) {
        // Returns -1 when the id is absent, although a parsed count can also be negative.
        return licenses.containsKey(name.license_id) ? licenses.get(name.license_id) : -1;
    }

    public int getLicensePanels(LicenseManager.LicensePackages name) {
        return licenses.get(name.license_id);
    }

    public static LicenseManager getManager() {
        // The path with the WIZEPANEL_HOME placeholder goes through WpFile, and the SHA check is
        // not skipped here.
        return new LicenseManager((new WpFile(FILE)).getJavaFile(), false);
    }

    public String getResolvedLicenseFilePath() {
        return (new WpFile(FILE)).getResolvedFileName();
    }

    private void parse_license(String input) {
        licenses.clear();
        // The base starts at 0 here, so a token naming the base adds to 0 rather than to 5.
        licenses.put(LicenseManager.LicensePackages.WZP_SOFT_BA.license_id, 0);
        String[] tmp = input.split(",");
        if(tmp == null || tmp.length == 0) {
            return;
        }
        for(String license : tmp) {
            int amount = 1;
            // A "(n)" multiplier is cut out of the token. For example, "WZP-SOFT-EXCEL-5(2)" gives
            // amount 2 and the token "WZP-SOFT-EXCEL-5"; fields[3] is then 5, so 10 is stored
            // under "WZP-SOFT-EXCEL". Digits that overflow int skip the token.
            Matcher m = Pattern.compile("\\((\\d+)\\)").matcher(license);
            if (m.find()) {
                license = license.replace(m.group(), "");
                try {
                    amount = Integer.parseInt(m.group().substring(1, m.group().length() - 1));
                } catch (NumberFormatException ignore) {
                    continue;
                }
            }
            // Without a fourth dash field t stays -1, so "WZP-SOFT-XML" stores -1 and
            // "WZP-SOFT-XML(3)" stores -3. A non-numeric fourth field skips the token.
            int t = -1;
            String[] fields = license.split("-");
            if(fields.length >= 4) {
                license = fields[0] + "-" + fields[1] + "-" + fields[2];
                try {
                    t  = Integer.parseInt(fields[3]);
                } catch (NumberFormatException ignore) {
                    continue;
                }
            }
            int local_value = amount * t;
            // Repeated ids add up; for example, tokens worth 2 and 3 give 5.
            if(licenses.containsKey(license)) {
                local_value += licenses.get(license);
            }
            licenses.put(license, local_value);
        }
    }

    @Override
    public String toString() {
        // Builds "id-count" pairs separated by spaces, in HashMap iteration order.
        List<String> elements = new LinkedList<>();
        for(String key : licenses.keySet()) {
            elements.add(key+"-" +licenses.get(key));
        }
        return WpUtils.implode(" ", elements);
    }

    public License license() {
        return license;
    }
}
