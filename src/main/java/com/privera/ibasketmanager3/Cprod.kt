package com.privera.ibasketmanager3

/**
 * Wraps a list of names; equality compares the list contents.
 */
data class Cprod(val names:List<String>){
    
}
