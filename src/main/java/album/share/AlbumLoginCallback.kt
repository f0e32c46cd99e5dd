package album.share

/**
 * Handed to the host's login (AlbumService.login) by the album screens that need a signed-in
 * user; they react to the result through the album's login events, so it declares no callbacks.
 */
interface AlbumLoginCallback
