/*
 * Callback contract for connection results, carrying the error code and player number.
 */
package com.jalritec.blepiano;

interface ConnectorListener{
    void onJConnected(int deviceNum);
    void onJDisconnected(int error,int deviceNum);
}
