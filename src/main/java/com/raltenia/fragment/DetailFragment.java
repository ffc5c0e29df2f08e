/*
 * Web fragment subclass with no members of its own.
 */
package com.raltenia.fragment;

public class DetailFragment extends WebFragment {
}
