/*
 * Account number, customer code and amount returned for a BRIVA payment.
 */
package m.bisi.activity.checkout.briva

data class BrivaDataModel(
        var brivaNo:String,
        var custCode:String,
        var amount:String
)
