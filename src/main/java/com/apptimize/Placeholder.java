package com.apptimize;

class Placeholder {
    Placeholder() {
    }
}
