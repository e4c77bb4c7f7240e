package com.lanvilor;

/**
 * The advanced public search that the file list opens (extra "currentDir"): the search form.
 */
public class SearchParamsActivity extends SearchFormActivity {
}
