/*
 * Declares no members; DownloadProgressReceiver's constructor takes it as a parameter type.
 */
package com.renrerex.print.ui.main;

class EmptyArgToken {
}
