/*
 * Declares PingService as an empty public class with no members.
 */
package com.pribetro;

public class PingService {
}
