package com.android.BuergerBus.activities.cashRegister;

/**
 * Common interface for the different cash registers of Bürgerbus
 */
public interface CashRegister {


}
