package com.example.myapplication

class YFIDS {
    companion object {
        /**
         * A compile-time constant, read as YFIDS.STH_PID without an instance.
         */
        const val STH_PID = "YOUR_STH_PID"
    }
}
