/*
 * Callback through which CompanyProfilePresenter delivers the fetched HTML text.
 */
package m.bisi.activity.companyprofile

interface CompanyProfileView  {
    fun onCompanyProfile(datas: String)
}
