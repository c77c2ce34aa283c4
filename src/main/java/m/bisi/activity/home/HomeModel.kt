/*
 * Home screen content parsed from the response: sliders, an optional banner, garden items and
 * news.
 */
package m.bisi.activity.home

import m.bisi.activity.garden.GardenModel
import m.bisi.activity.news.NewsModel

data class HomeModel(
    var slider : MutableList<SliderModel>,
    var banner : HomeBannerModel?,
    var home_garden : MutableList<GardenModel>,
    var news : MutableList<NewsModel>
)
