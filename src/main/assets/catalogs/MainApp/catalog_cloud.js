// Script of the account page (catalog_cloud.sbml).

// A provider's login ("authorize-script"): the redirect's parameters (the provider's code) are the
// credentials that the cloud's login for the provider's channel takes.
function didAuthorize(params, url, query, done) {
    done(query);
}
