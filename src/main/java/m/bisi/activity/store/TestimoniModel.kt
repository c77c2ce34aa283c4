package m.bisi.activity.store

/**
 * One testimonial of a catalogue product: who wrote it and what they wrote.
 */
data class TestimoniModel(
    var id: Int,
    var nama: String?,
    var isi: String?
)
