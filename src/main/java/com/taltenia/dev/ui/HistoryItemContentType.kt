package com.taltenia.dev.ui
