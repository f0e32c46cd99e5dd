package com.renvozo.event

/** Posted when the user cancels a media download from its progress dialog. */
class DownloadCancelEvent
