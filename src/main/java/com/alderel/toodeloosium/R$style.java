package com.alderel.toodeloosium;

/**
 * Style resource IDs for the base theme and the app theme.
 */
public final class R$style {
    public static final int AppBaseTheme=0x7f040000;
    public static final int AppTheme=0x7f040001;
}
