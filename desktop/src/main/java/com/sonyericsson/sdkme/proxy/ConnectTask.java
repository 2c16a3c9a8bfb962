package com.sonyericsson.sdkme.proxy;
