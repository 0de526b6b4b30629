/*
 * Callback contract that receives a ValueHolder of arguments, optionally with a View.
 */
package com.apptimize;

import android.view.View;

public interface ActionHandler
{
    void handle(ValueHolder args);
    void handleWithView(ValueHolder args, View view);
}
