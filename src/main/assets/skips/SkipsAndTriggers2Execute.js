// Skips and triggers of the survey page: none until a sync brings the server's script.
