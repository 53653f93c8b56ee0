/*
 * Package-private list of programming error categories, with no stored codes.
 */
package com.fentaza.ember.hdk.message;

enum ProgrammingErrorType {
    COMMUNICATION,
    FLASH,
    UPGRADE_APPLICATION,
    INVALID_TOOL_CONFIGURATION,
}
