package net.ixnotix.praecomanager

import android.graphics.BitmapFactory
import android.widget.ImageView
import java.net.URL

/** Person photos, fetched off the main thread; the placeholder shows until one arrives. */
object Images {
    fun load(view: ImageView, url: String?) {
        view.setImageResource(R.drawable.ic_person_placeholder)
        // The tag lets a recycled view ignore a photo that arrives for its previous row.
        view.setTag(R.id.person_photo, url)
        if (url == null) return
        Background.run({ URL(url).openStream().use { BitmapFactory.decodeStream(it) } }) { result ->
            val bitmap = result.getOrNull()
            if (bitmap != null && view.getTag(R.id.person_photo) == url) view.setImageBitmap(bitmap)
        }
    }
}
