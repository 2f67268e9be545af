/*
 * Empty class with no members or behaviour.
 */
package com.telmetia.app.manager;

public class OfflineMsgManager {
}
