package com.renvozo.mtcommunity.detail.widget.photoview

/**
 * A view or helper that runs the photo's zoom matrix itself. PhotoViewAttacher leaves the scale
 * type of an ImageView that is one alone.
 */
interface IPhotoView
