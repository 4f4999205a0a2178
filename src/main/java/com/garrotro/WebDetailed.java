package com.garrotro;

/**
 * One of the member's own listings (extra "id", from My publications): the listing detail,
 * with its review state.
 */
public class WebDetailed extends ShangJiaDetailed {
}
