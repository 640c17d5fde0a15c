/* Placeholder for the legacy app.js of the game's web front end (provided by the game's server). */
