/*
 * Declares an ESC code rule type with no members of its own.
 */
package com.vellerix.mer.device.printer;

public class PrinterCodeRuleOfESC implements IPrinterCodeRule {
}
