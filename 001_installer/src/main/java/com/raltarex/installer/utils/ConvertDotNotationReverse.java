/*
 * Dot-converts a DN as ConvertDotNotation does, then prints its parts in reverse order. For
 * cn=driverset1,ou=sa,o=system the parts are [driverset1, sa, system], and the output is
 * system.sa.driverset1.
 */
package com.raltarex.installer.utils;

public class ConvertDotNotationReverse {

	  public static void main(String[] args) {
	    
	    try {
	    	String test = "cn=driverset1,ou=sa,o=system";
	      if (args.length < 1) {
	        System.out.println("\nUsage: ConvertDotNotation <cn string> ");
	        System.out.println ("         ex cn=admin,ou=sa,o=system will return as admin.sa.system");
	        System.exit(1);
	      }
	      String search = args[0];
	      search = search.replaceAll("[,.]*[aA-zZ][aA-zZ]*=", ".");
	      if (search.startsWith("."))
	        search = search.substring(1);
	        String []parts = search.split("\\.");
	        StringBuilder sb = new StringBuilder();
	        int i=0;
	        // The loop appends every part except the first, each followed by a dot. It stops at
	        // i=1, so parts[0] is appended last without a trailing dot; for an empty input, parts
	        // is [""] and an empty line is printed.
	        for(i=parts.length;i > 1;i--)	        {
	        	sb.append(parts[i-1]);
	        	sb.append(".");
	        }
	        sb.append(parts[i-1]);
	      System.out.println(sb.toString());
	    } catch (Exception ioe) {
	      ioe.printStackTrace();
	      System.exit(1);
	    }
	    System.exit(0);
	    
	  }

}
