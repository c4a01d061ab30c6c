package com.privera.ibasketmanager3

/**
 * Immutable pair of a name and an udest value, with value-based equality.
 */
data class Cbuy(val name:String,val udest:Int){

}
