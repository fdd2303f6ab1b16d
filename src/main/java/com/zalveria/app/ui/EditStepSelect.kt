package com.zalveria.app.ui
