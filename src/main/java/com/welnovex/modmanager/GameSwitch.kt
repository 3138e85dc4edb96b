package com.welnovex.modmanager
