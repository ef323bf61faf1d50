/* Stand-in for the maker's platform interface com.velnofen.sip.SipConstants. */
package com.velnofen.sip;

/**
 * Implemented by the platform's SIP servlets. None of this project's code reads a constant of it,
 * so it holds none.
 */
public interface SipConstants {
}
