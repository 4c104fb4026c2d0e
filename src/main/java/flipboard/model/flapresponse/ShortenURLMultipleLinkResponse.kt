package flipboard.model.flapresponse

/**
 * The two short links of an article: one straight to it and one to its preview on the app.
 */
class ShortenURLMultipleLinkResponse(val articleDirectLink: String?, val articlePreviewLink: String?)
