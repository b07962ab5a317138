package com.velnorel.acousticcommunicator;

public final class R{
    private R(){
    }
    public static final class string{
        public static final int app_name = 2131689530;
        private string() {
        }
    }
}
