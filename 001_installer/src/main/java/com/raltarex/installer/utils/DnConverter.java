package com.raltarex.installer.utils;

import com.novell.nds.dirxml.util.XdsDN;

/**
 * Converts an LDAP DN into one of the DnFormat notations through XdsDN.
 */
public class DnConverter {
	private String m_inputDn = null;
	private String m_outputDn = null;
	private DnFormat m_fmt;

	public DnConverter(String ldapDn, DnFormat resultDnFormat) {
		m_inputDn = ldapDn;
		m_fmt = resultDnFormat;
	}

	/**
	 * The input is parsed with one delimiter set and written out with the set chosen by m_fmt;
	 * each case passes its own set.
	 */
	void convertDn() {
		//
		// First, we must handle ALL escaping.
		//
		// XdsDN(String inputDN, char [] escapechars)
		//   \        - for escaping  DN separators and interior escapes
		//   ,=+<>#;" - for delimiting substrings within an AVA
		XdsDN xdn = new XdsDN(m_inputDn, "10,,+=*\\\r<>#;\"".toCharArray());

		//
		// Build the output DN in the requested format
		//
		switch (m_fmt) {
		case DOT:
			m_outputDn = xdn.getDN( "00..+=*\\".toCharArray() );
			break;
		case QDOT:
			m_outputDn = xdn.getDN( "10..+=*\\".toCharArray() );
			break;
		case SLASH:
			m_outputDn = xdn.getDN( "00.\\+=*'".toCharArray() );
			break;
		case QSLASH:
			m_outputDn = xdn.getDN( "10.\\+=*'".toCharArray() );
			break;
		}		
	}

	/**
	 * Falls back to the input DN when convertDn has not run or produced no output.
	 */
	String getResultDn() {
		return (null != m_outputDn ? m_outputDn : m_inputDn);
	}	
	
	public static void main(String[] args) {
		if( 2 > args.length )
		{
			System.err.println("Usage : com.raltarex.installer.utils.DnConverter <LDAP DN> <DOT|QDOT|SLASH|QSLASH>");
			System.exit(99);
		}
		// valueOf is case-sensitive; an unknown name throws IllegalArgumentException.
		DnFormat fmt = DnFormat.valueOf(args[1]);
		DnConverter converter = new DnConverter(args[0], fmt);
		converter.convertDn();
		System.out.println(converter.getResultDn());
	}
}
