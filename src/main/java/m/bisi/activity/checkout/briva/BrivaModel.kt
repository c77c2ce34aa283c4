/*
 * Response wrapper: status, response code, descriptions and optional payment data.
 */
package m.bisi.activity.checkout.briva

data class BrivaModel(
        var status:Boolean,
        var responseDescription:String?,
        var responseCode:String?,
        var data:BrivaDataModel?,
        var errDesc:String?
)
