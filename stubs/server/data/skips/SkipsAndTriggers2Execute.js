// Skips and triggers of the survey page, as the server hands them out: none yet.
