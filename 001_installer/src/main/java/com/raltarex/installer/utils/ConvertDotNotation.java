/*
 * Turns a comma-separated DN into dot form by replacing each "name=" and the separator before it
 * with a dot, then dropping the leading dot. For example, cn=admin,ou=sa,o=system becomes
 * .admin.sa.system, which is printed as admin.sa.system.
 */
package com.raltarex.installer.utils;

public class ConvertDotNotation {

	  public static void main(String[] args) {
	    
	    try {
	      if (args.length < 1) {
	        System.out.println("\nUsage: ConvertDotNotation <cn string> ");
	        System.out.println ("         ex cn=admin,ou=sa,o=system will return as admin.sa.system");
	        System.exit(1);
	      }
	      String search = args[0];
	      search = search.replaceAll("[,.]*[aA-zZ][aA-zZ]*=", ".");
	      if (search.startsWith("."))
	        search = search.substring(1);
	      System.out.println(search);
	    } catch (Exception ioe) {
	      ioe.printStackTrace();
	      System.exit(1);
	    }
	    System.exit(0);
	    
	  }

}
