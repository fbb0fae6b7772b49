/*
 * Declares no members, so implementing it adds only a type.
 */
package com.vellerix.mer.device.printer;

public interface IPrinterCodeRule {
}
