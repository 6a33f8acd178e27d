package com.syvovia.brewassist2;

import java.util.Hashtable;

/**
 * Result holder for one HTTP request; both tables start empty rather than null, so callers can
 * read them without a null check.
 */
public class HttpData
{
	/** The content returned from a HTTP request */
	public String content;

	/** A Hashtable with the cookies returned from a HTTP request */
    public Hashtable cookies;

	/**
	 The Hashtable with the headers returned from a HTTP request.
	 For single-value headers, the value is a String, for multi-value headers the value is a String[]
	 */
	public Hashtable headers;

	/** Constructs a new HttpData object	 */
	public HttpData()
	{
        this.cookies = new Hashtable();
        this.headers = new Hashtable();

	}
}
