/*
 * Holds one search result, and its from tag decides the payload type.
 */
package m.bisi.activity.search

data class SearchModel(var from:String, var data:Any)
