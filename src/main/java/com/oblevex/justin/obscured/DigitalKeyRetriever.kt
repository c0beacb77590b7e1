package com.oblevex.justin.obscured

/**
 * The app's key retriever for HCE openings, handed to [HceManager]: the same interface the HCE
 * stack asks ([DigitalKeyRetriever2]).
 */
typealias DigitalKeyRetriever = DigitalKeyRetriever2
