/*
 * Stand-in for the directory toolkit's XdsDN: parses a DN written with one delimiter set and writes
 * it with another. A delimiter set is a char array: [0] '1' writes attribute types, '0' leaves them
 * out; [3] separates RDNs; [4] separates the values of a multi-valued RDN; [5] separates type and
 * value; [7] is the escape character; from [8] on, further characters that need escaping.
 */
package com.novell.nds.dirxml.util;

import java.util.ArrayList;
import java.util.List;

public class XdsDN {
    private static final int TYPES = 0;
    private static final int RDN = 3;
    private static final int MULTI = 4;
    private static final int TYPE_VALUE = 5;
    private static final int ESCAPE = 7;

    /** Each RDN holds its values as {type, value} pairs; the type is null when the input had none. */
    private final List<List<String[]>> rdns = new ArrayList<>();

    public XdsDN(String dn, char[] delimiters) {
        List<String[]> rdn = new ArrayList<>();
        String type = null;
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < dn.length(); i++) {
            char c = dn.charAt(i);
            if (c == delimiters[ESCAPE] && i + 1 < dn.length()) {
                text.append(dn.charAt(++i));
            } else if (c == delimiters[TYPE_VALUE] && type == null) {
                type = text.toString().trim();
                text.setLength(0);
            } else if (c == delimiters[MULTI] || c == delimiters[RDN]) {
                rdn.add(new String[] {type, text.toString().trim()});
                type = null;
                text.setLength(0);
                if (c == delimiters[RDN]) {
                    rdns.add(rdn);
                    rdn = new ArrayList<>();
                }
            } else {
                text.append(c);
            }
        }
        if (!dn.isEmpty()) {
            rdn.add(new String[] {type, text.toString().trim()});
            rdns.add(rdn);
        }
    }

    public String getDN(char[] delimiters) {
        StringBuilder out = new StringBuilder();
        for (List<String[]> rdn : rdns) {
            if (out.length() > 0) {
                out.append(delimiters[RDN]);
            }
            for (int i = 0; i < rdn.size(); i++) {
                if (i > 0) {
                    out.append(delimiters[MULTI]);
                }
                String[] ava = rdn.get(i);
                if (delimiters[TYPES] == '1' && ava[0] != null) {
                    out.append(escape(ava[0], delimiters)).append(delimiters[TYPE_VALUE]);
                }
                out.append(escape(ava[1], delimiters));
            }
        }
        return out.toString();
    }

    private static String escape(String value, char[] delimiters) {
        String special = String.valueOf(new char[] {delimiters[RDN], delimiters[MULTI], delimiters[TYPE_VALUE], delimiters[ESCAPE]})
                + new String(delimiters, ESCAPE + 1, Math.max(0, delimiters.length - ESCAPE - 1));
        StringBuilder out = new StringBuilder();
        for (char c : value.toCharArray()) {
            if (special.indexOf(c) >= 0) {
                out.append(delimiters[ESCAPE]);
            }
            out.append(c);
        }
        return out.toString();
    }
}
