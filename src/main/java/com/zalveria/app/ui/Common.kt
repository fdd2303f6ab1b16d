package com.zalveria.app.ui

import com.zalveria.app.data.Api

// Small pieces that several screens share.

/** The text to show for a failed call: the server's message, else a generic one. */
fun error(r: Api.Result): String = r.message()
