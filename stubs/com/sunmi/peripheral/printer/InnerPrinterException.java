// Stands in for the SUNMI printer SDK's exception for a printer service that cannot be bound.
package com.sunmi.peripheral.printer;

public class InnerPrinterException extends Exception {
    public InnerPrinterException(String message) {
        super(message);
    }
}
