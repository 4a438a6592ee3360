package com.pelnoza.poshost

/** Which terminal an activity sets up and hosts: the cashier POS or a waiter terminal. */
enum class TerminalAppProfile { CASHIER, WAITER }
